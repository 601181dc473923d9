// Stand-in for the hardware health-monitoring client's system interface.
package fr.hcm.client;

public interface IHCMSystem {
}
