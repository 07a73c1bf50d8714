package com.obnenor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: launches HrumhromAppActivity under Robolectric, does the host's part
 * (AppHost) and plays the page's part from the input file named by -Dinput, a line at a time:
 * "event json", "location provider lat lon [speed]", "sensors ax ay az mx my mz", "wait ms",
 * "pause", "resume", "rotate". Prints what the app queues for the page, starts and shows.
 */
@RunWith(RobolectricTestRunner.class)
public class HrumhromStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost().launch();
		print(host);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("input")), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			String[] w = line.split("\\s+", 2);
			String[] a = line.split("\\s+");
			switch (w[0]) {
				case "location":
					host.location(a[1], Double.parseDouble(a[2]), Double.parseDouble(a[3]), a.length > 4 ? Float.parseFloat(a[4]) : -1);
					host.run();
					break;
				case "sensors":
					host.sensors(new float[] { Float.parseFloat(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]) },
							new float[] { Float.parseFloat(a[4]), Float.parseFloat(a[5]), Float.parseFloat(a[6]) });
					host.run();
					break;
				case "wait":
					host.waitFor(Long.parseLong(a[1]));
					break;
				case "pause":
					host.controller.pause().stop();
					host.run();
					break;
				case "resume":
					host.controller.restart().resume();
					host.run();
					break;
				case "rotate":
					host.rotate();
					break;
				default:
					host.fire(w[0], w.length > 1 ? w[1] : "");
			}
			print(host);
		}
		host.close();
	}

	private static void print(AppHost host) {
		for (String line : host.take()) System.out.println(line);
	}
}
