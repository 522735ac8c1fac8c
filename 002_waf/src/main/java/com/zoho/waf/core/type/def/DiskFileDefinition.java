package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A file on disk that the application reads, creates or updates.
 */
public interface DiskFileDefinition extends FileDefinition {

	public enum ACCESS_TYPE {
		READ, CREATE, UPDATE
	}

	/**
	 * Indexes follow FILE_COMPONENT's 0..3, so a disk file's components run 0..4 without a gap.
	 */
	public enum DISK_FILE_COMPONENT implements Component {
		DIRECTORY("directory", 0, true);

		private String value;
		private int index;
		private boolean allowedForLearn;

		private DISK_FILE_COMPONENT(String value, int index, boolean allowedForLearn) {
			this.value = value;
			this.index = FileDefinition.FILE_COMPONENT.values().length + index;
			this.allowedForLearn = allowedForLearn;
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
			return this.value;
		}

		@Override
		public boolean isAllowedForLearn() {
			return allowedForLearn;
		}
	}

	static final Map<Integer, Component> COMPONENTS = Stream
			.concat(Stream.of(FILE_COMPONENT.values()), Stream.of(DISK_FILE_COMPONENT.values()))
			.collect(Collectors.toMap(Component::getIndex, Function.identity()));

	@Override
	default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	/**
	 * One flag per access type; exactly one of them is true for a given access.
	 */
	public enum DISK_FILE_PROPERTY implements Property {

		READ, CREATE, UPDATE;

		@Override
		public String getName() {
			return this.name();
		}

		@Override
		public TYPE getPropertyType() {
			return TYPE.BOOLEAN;
		}
	}

	/**
	 * Hides FileDefinition.PROPERTIES: DiskFileItem answers only the access flags.
	 */
	static final Map<String, Property> PROPERTIES = Stream.of(DISK_FILE_PROPERTY.values()).collect(Collectors.toMap(DISK_FILE_PROPERTY::getName, Function.identity()));

	@Override
	default Map<String, Property> getProperties() {
		return PROPERTIES;
	}

	@Override
	default TYPE getType() {
		return TYPE.DISK_FILE;
	}

	public String getDirectory();

	public ACCESS_TYPE getAccessType();
}
