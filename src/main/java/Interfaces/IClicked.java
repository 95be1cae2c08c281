/*
 * Click callback that passes one float size value to its listener.
 */
package Interfaces;

public interface IClicked {

    public void OnClicked(float size);
}
