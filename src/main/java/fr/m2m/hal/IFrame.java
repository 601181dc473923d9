package fr.m2m.hal;

/** A locked frame. */
public interface IFrame {
}
