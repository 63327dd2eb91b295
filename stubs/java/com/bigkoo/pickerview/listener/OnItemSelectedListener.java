// Stand-in for Android-PickerView's OnItemSelectedListener (com.bigkoo.pickerview), which no
// registry serves: told the index a WheelView settles on after the user moves it.
package com.bigkoo.pickerview.listener;

public interface OnItemSelectedListener {
	void onItemSelected(int index);
}
