// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// Reads and writes the lab folder (the api folder given to ConnectionContext.init): JSON records
// with PascalCase keys, replaced by writing a temporary file and renaming it, since users and
// tests edit the files by hand while the agent polls them.
package com.ralrito.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class LabStore {
	static final ObjectMapper MAPPER = JsonMapper.builder()
			.propertyNamingStrategy(PropertyNamingStrategies.UPPER_CAMEL_CASE)
			.enable(MapperFeature.USE_STD_BEAN_NAMING)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
			.enable(SerializationFeature.INDENT_OUTPUT)
			.build();

	private LabStore() {
	}

	static Path path(String... parts) {
		return Paths.get(ConnectionContext.getApiEndpoint(), parts);
	}

	static String newId() {
		return UUID.randomUUID().toString();
	}

	static String now() {
		return Instant.now().toString();
	}

	/** The record in this file, or null when there is no such file. */
	static synchronized ObjectNode read(Path file) throws IOException {
		if (!Files.isRegularFile(file)) {
			return null;
		}
		JsonNode node = MAPPER.readTree(file.toFile());
		if (!(node instanceof ObjectNode)) {
			throw new IOException("Not a JSON object: " + file);
		}
		return (ObjectNode) node;
	}

	/** Every *.json record in this folder (none when the folder is missing). */
	static synchronized List<ObjectNode> readAll(Path dir) throws IOException {
		List<ObjectNode> records = new ArrayList<ObjectNode>();
		for (Path file : list(dir)) {
			records.add(read(file));
		}
		return records;
	}

	static synchronized void write(Path file, JsonNode node) throws IOException {
		Files.createDirectories(file.getParent());
		Path tmp = Files.createTempFile(file.getParent(), "." + file.getFileName(), ".tmp");
		try {
			MAPPER.writeValue(tmp.toFile(), node);
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			Files.deleteIfExists(tmp);
		}
	}

	/** Sets one text field of the record in this file; false when there is no such file. */
	static synchronized boolean update(Path file, String key, String value) throws IOException {
		ObjectNode record = read(file);
		if (record == null) {
			return false;
		}
		record.put(key, value);
		write(file, record);
		return true;
	}

	/** Adds the item to the JSON array in this file, creating the file when missing. */
	static synchronized void append(Path file, Object item) throws IOException {
		ArrayNode array = Files.isRegularFile(file) ? (ArrayNode) MAPPER.readTree(file.toFile()) : MAPPER.createArrayNode();
		array.add(MAPPER.valueToTree(item));
		write(file, array);
	}

	/** Removes and returns the oldest *.json record in this folder (by last-modified time, then name); null when none. */
	static synchronized ObjectNode take(Path dir) throws IOException {
		List<Path> files = list(dir);
		files.sort(Comparator.comparingLong((Path p) -> p.toFile().lastModified())
				.thenComparing(p -> p.getFileName().toString()));
		if (files.isEmpty()) {
			return null;
		}
		ObjectNode record = read(files.get(0));
		Files.delete(files.get(0));
		return record;
	}

	static synchronized void appendLine(Path file, String line) throws IOException {
		Files.createDirectories(file.getParent());
		Files.write(file, (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** True when the record's text field equals the value, ignoring case; false for a null value. */
	static boolean matches(ObjectNode record, String key, String value) {
		JsonNode field = record.get(key);
		return value != null && field != null && field.isValueNode() && value.equalsIgnoreCase(field.asText());
	}

	static <T> T convert(ObjectNode record, Class<T> type) throws IOException {
		return MAPPER.treeToValue(record, type);
	}

	private static List<Path> list(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) {
			return new ArrayList<Path>();
		}
		try (Stream<Path> files = Files.list(dir)) {
			return files.filter(p -> p.getFileName().toString().endsWith(".json") && Files.isRegularFile(p))
					.sorted().collect(Collectors.toList());
		}
	}
}
