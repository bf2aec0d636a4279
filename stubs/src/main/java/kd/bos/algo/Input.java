// Stand-in for the batch engine's data source.
package kd.bos.algo;

public interface Input {
}
