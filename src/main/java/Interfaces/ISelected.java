/*
 * Selection callback that passes the chosen item, typed only as Object, together with an integer
 * position.
 */
package Interfaces;

public interface ISelected {

    public void OnSelected(Object item, int position);

}
