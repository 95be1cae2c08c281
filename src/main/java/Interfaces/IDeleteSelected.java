package Interfaces;

/**
 * Deselection callback that passes the chosen item and its list position.
 */
public interface IDeleteSelected {

    public void OnSelected(Object item, int position);

}
