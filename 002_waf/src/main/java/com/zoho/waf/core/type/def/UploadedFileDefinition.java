/*
 * Extends the file definition with two content-type components and reports its type as
 * UPLOADED_FILE. Its component map combines the four file components with these two.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface UploadedFileDefinition extends FileDefinition {

	public enum UPLOADED_FILE_COMPONENT implements Component {
		DETECTED_CONTENT_TYPE("detected_content_type", 0),
		UPLOAD_CONTENT_TYPE("upload_content_type", 1);

		private String name;
		private int index;

		private UPLOADED_FILE_COMPONENT(String name, int index) {
			this.name = name;
			// Indices start after the file components: with four of them, DETECTED_CONTENT_TYPE
			// gets 4 + 0 + 1 = 5 and UPLOAD_CONTENT_TYPE gets 6. No component takes index 4, and
			// neither clashes with 0 to 3.
			this.index = FileDefinition.FILE_COMPONENT.values().length + index + 1;
		}

		@Override
		public String getName() {
			return this.name();
		}

		@Override
		public int getIndex() {
			return this.index;
		}

		@Override
		public String getValue() {
			return this.name;
		}

		@Override
		public boolean isAllowedForLearn() {
			return true;
		}
	}
	
	static final Map<Integer, Component> COMPONENTS = Stream
			.concat(Stream.of(FILE_COMPONENT.values()), Stream.of(UPLOADED_FILE_COMPONENT.values()))
			.collect(Collectors.toMap(Component::getIndex, Function.identity()));

	@Override
	default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	@Override
	default TYPE getType() {
		return TYPE.UPLOADED_FILE;
	}
	
	
}
