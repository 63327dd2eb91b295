// Stand-in for RongCloud IMKit's RongExtensionManager (io.rong.imkit): the registered input-bar
// modules.
package io.rong.imkit;

import java.util.ArrayList;
import java.util.List;

public class RongExtensionManager {

	private static final RongExtensionManager INSTANCE = new RongExtensionManager();
	private final List<IExtensionModule> modules = new ArrayList<IExtensionModule>();

	public static RongExtensionManager getInstance() {
		return INSTANCE;
	}

	public List<IExtensionModule> getExtensionModules() {
		return modules;
	}

	public void registerExtensionModule(IExtensionModule module) {
		if (!modules.contains(module)) {
			modules.add(module);
		}
	}

	public void unregisterExtensionModule(IExtensionModule module) {
		modules.remove(module);
	}
}
