/*
 * Readers get an unmodifiable snapshot taken at the time of the update. Each replace also
 * increments dataVersion, so a caller can compare versions to see that a new update has arrived.
 */
package me.lanralio.factionfriction.data;

import java.util.List;
import java.util.UUID;

/**
 * Client-side cache of teammate positions sent by the server.
 */
public final class ClientTeammateData {
	private static volatile List<Teammate> teammates = List.of();
	private static volatile int dataVersion = 0;

	private ClientTeammateData() {
	}

	public static void replace(List<Teammate> entries) {
		teammates = List.copyOf(entries);
		dataVersion++;
	}

	public static List<Teammate> getAll() {
		return teammates;
	}

	public static int getDataVersion() {
		return dataVersion;
	}

	public record Teammate(UUID id, String name, double x, double y, double z, String dimension) {
	}
}
