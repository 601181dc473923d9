package fr.m2m.hal;

/** Handed in by the host when opening recorded data. */
public interface IGeneralPlatformProperties {
}
