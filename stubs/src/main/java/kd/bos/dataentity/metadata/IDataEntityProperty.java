// Stand-in for the platform's field metadata, as far as the plug-ins read it.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();
}
