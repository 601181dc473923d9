// Stand-in for the hardware health-monitoring client's system.
package fr.hcm.client;

public class HCMSystem implements IHCMSystem {
}
