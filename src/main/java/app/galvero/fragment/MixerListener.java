/*
 * Receives each packed mixer value with its id, for the owner to apply.
 */
package app.galvero.fragment;

public interface MixerListener {
    void setMixerValue(int id, int value);
}
