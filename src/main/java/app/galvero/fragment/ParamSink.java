/*
 * Destination for parameter writes by address and value, plus flush.
 */
package app.galvero.fragment;

public interface ParamSink {
    void writeParam(int address, int value);
    void flush();
}
