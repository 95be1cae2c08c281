package Interfaces;

public interface OnBackPressedFragment {
    /**
     * Return value is left to implementers; the calling code is not shown.
     */
    boolean onBackPressedFragment();
}
