// Stand-in for the device settings library: the settings handed to the device, one record per salvo.
package fr.m2m.settingsstruct.impl;

import java.util.ArrayList;
import java.util.List;

public class SettingsStructBase {
	private final List<SalvoStructBase> salvos = new ArrayList<>();

	public void addSalvo(SalvoStructBase salvo) { salvos.add(salvo); }
	public SalvoStructBase getSalvo(int index) { return salvos.get(index); }
	public int getSalvoCount() { return salvos.size(); }
}
