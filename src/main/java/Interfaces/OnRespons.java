/*
 * Result callback with two outcomes: onSuccess receives an untyped result object, and onError
 * receives a message string.
 */
package Interfaces;

public interface OnRespons {


    public void onSuccess(Object result);

    public void onError(String msg);
}
