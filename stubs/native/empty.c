/* Stand-in for the six native libraries of the device driver: empty, so System.loadLibrary finds them on Linux. */
