/*
 * Single-method callback for a component that toggles screen orientation.
 */
package ru.pelraro.my.video;

public interface OrientationSwitcher {
	public void switchOrientation();
}
