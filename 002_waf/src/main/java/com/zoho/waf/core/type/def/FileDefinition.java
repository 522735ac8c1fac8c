/*
 * Describes a file as a string-like definition of type FILE, with four components (name,
 * extension, content, hash) and one boolean property, MALICIOUS. Implementations supply the file
 * name, content, hash and maliciousness. The default methods here return the fixed component and
 * property maps and route property lookups.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;

import java.io.IOException;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface FileDefinition extends StringDefinition {

    /**
     * Each constant carries a lowercase key returned by getValue, an index that becomes its key in
     * COMPONENTS, and a learn flag. getName returns the constant name, such as FILE_NAME, not the
     * lowercase key.
     */
    public static enum FILE_COMPONENT implements Component {
		FILE_NAME("file_name", 0, true),
		FILE_EXTENSION("file_extension", 1, true),
		CONTENT("content", 2, false),
		HASH("hash", 3, false);
		
        private String name;
        private int index;
        private boolean allowedForLearn;

        private FILE_COMPONENT(String name, int index, boolean allowedForLearn) {
            this.name = name;
            this.index = index;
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
			return this.name;
		}

		@Override
		public boolean isAllowedForLearn() {
			return allowedForLearn;
		}
    }

    /**
     * Built once when the interface loads, keyed 0 to 3; Collectors.toMap throws
     * IllegalStateException if two constants ever share an index.
     */
    static final Map<Integer, Component> COMPONENTS = Stream.of(FILE_COMPONENT.values()).collect(Collectors.toMap(FILE_COMPONENT::getIndex, Function.identity()));

	@Override
	default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}
	
    @Override
	default TYPE getType() {
		return TYPE.FILE;
	}
    
    public String getFileName();
    
    public Object getContent() throws IOException;
    
    public String getHash();

    public enum FILE_PROPERTY implements Property {
        
        MALICIOUS("MALICIOUS");
        
        private String name;

        private FILE_PROPERTY(String name) {
            this.name = name;
        }
        
        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public TYPE getPropertyType() {
            return TYPE.BOOLEAN;
        }
    }
    
    /**
     * Keyed by property name, so "MALICIOUS" maps to FILE_PROPERTY.MALICIOUS; this field hides the
     * empty map of the same name in StringDefinition.
     */
    static final Map<String, Property> PROPERTIES = Stream.of(FILE_PROPERTY.values()).collect(Collectors.toMap(FILE_PROPERTY::getName, Function.identity()));
    
    @Override
    default Map<String, Property> getProperties() {
        return PROPERTIES;
    }

    public boolean isMalicious();

    @Override
    default Object getProperty(Property property) {

        // Only MALICIOUS is answered here, by calling isMalicious. Any other property, including
        // constants of other enums, falls through to the StringDefinition default, which returns
        // null.
        if (property instanceof FILE_PROPERTY) {
            FILE_PROPERTY fileProperty = (FILE_PROPERTY) property;
            switch(fileProperty) {
                case MALICIOUS: return isMalicious();
                default:
            }
        }
        return StringDefinition.super.getProperty(property);
    }
}
