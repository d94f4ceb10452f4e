/*
 * Declares a single callback method that passes one String result to whoever implements it.
 */
package com.dordalix.euclideus;

public interface AsyncResponse {

    void processFinish(String output);
}
