package fr.m2m.hal.platform;

/** Ultrasonic multiplexer: active channels x elements. MUX_AUTO lets the platform decide. */
public enum EnumMuxUS {
	MUX_AUTO,
	MUX_16x64,
	MUX_32x128,
	MUX_64x64,
	MUX_64x128,
	MUX_64x256,
	MUX_128x128,
	MUX_128x256,
	MUX_256x256
}
