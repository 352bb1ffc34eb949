// Stand-in for the kankan wheel widget's change listener: told each time the current item moves.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
