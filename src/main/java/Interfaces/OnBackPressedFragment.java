package Interfaces;

public interface OnBackPressedFragment {
    /**
     * Return value is left to implementers.
     */
    boolean onBackPressedFragment();
}
