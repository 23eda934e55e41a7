/*
 * Builds a Jackson ObjectMapper that ignores JSON properties with no matching bean property and
 * maps PascalCase JSON names onto camelCase properties. It then uses that mapper to turn a string
 * or a stream into an instance of the requested class. Each call builds a fresh mapper, so calls
 * share no mapper state.
 */
package com.ralrito.agent;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.io.IOException;
import java.io.InputStream;

public class ObjectMapperHelper {

	public ObjectMapperHelper() {}

	public static ObjectMapper getObjectMapper() {
		ObjectMapper m = new ObjectMapper();
		m.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		// For example, a JSON key "ApiEndpoint" binds to a property named apiEndpoint.
		m.setPropertyNamingStrategy(PropertyNamingStrategy.PASCAL_CASE_TO_CAMEL_CASE);
		return m;
	}

	public static <T> T parseJson(String value, Class<T> valueType)
					throws JsonParseException, JsonMappingException, IOException {
		// A null input yields null instead of a parse error, so callers must null-check the
		// result.
		if (value == null) {
			return null;
		}
		
		return getObjectMapper().readValue(value, valueType);
	}
	
	public static <T> T parseJson(InputStream value, Class<T> valueType)
					throws JsonParseException, JsonMappingException, IOException {
		if (value == null) {
			return null;
		}
		
		return getObjectMapper().readValue(value, valueType);
	}
}
