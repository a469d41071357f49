/*
 * Declares a pair of methods that write an object to FileOutput and read it back from FileInput.
 */
package com.fenletia.utils;

import java.io.IOException;

public interface Serializable {
	//解序列化
	void deserialize(FileInput in) throws IOException;
	//序列化
	void serialize(FileOutput out) throws IOException;
	
}
