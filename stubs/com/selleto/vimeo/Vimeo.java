/*
 * Stand-in for the Vimeo service (not reachable here): the videos are kept in a local folder, the
 * system property "vimeo.dir" (by default "vimeo" in the temporary folder), each as its file and a
 * JSON file of what is known of it.
 */
package com.selleto.vimeo;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Vimeo {

	private final File dir = new File(System.getProperty("vimeo.dir", System.getProperty("java.io.tmpdir") + "/vimeo"));

	public Vimeo(String token) {
	}

	/**
	 * Keeps the file and returns the new video's id.
	 */
	public String addVideo(File file, boolean upgradeTo1080) throws Exception {
		String id = Long.toString(System.nanoTime());
		FileUtils.copyFile(file, video(id));
		JSONObject info = new JSONObject();
		info.put("status", "available");
		write(id, info);
		return id;
	}

	public void updateVideoMetadata(String id, String name, String description, String license, String privacyView,
			String privacyEmbed, boolean reviewLink) throws Exception {
		JSONObject info = read(id);
		info.put("name", name).put("description", description).put("license", license);
		info.put("privacy", new JSONObject().put("view", privacyView).put("embed", privacyEmbed)).put("review_link", reviewLink);
		write(id, info);
	}

	public void addVideoPrivacyDomain(String id, String domain) throws Exception {
		write(id, read(id).append("domains", domain));
	}

	public void addEmbedPreset(String id, String presetId) throws Exception {
		write(id, read(id).put("embed_preset", presetId));
	}

	/**
	 * What is known of the video, with its height and its file as the one link; "error" for an
	 * unknown id.
	 */
	public VimeoResponse getVideoInfo(String id) throws Exception {
		if (!info(id).exists())
			return new VimeoResponse(new JSONObject().put("error", "The requested video couldn't be found."));
		JSONObject info = read(id);
		int height = height(FileUtils.readFileToByteArray(video(id)));
		info.put("height", height);
		info.put("files", new JSONArray().put(new JSONObject().put("quality", height >= 720 ? "hd" : "sd").put("link", video(id).toURI().toString())));
		return new VimeoResponse(info);
	}

	public void removeVideo(String id) throws Exception {
		FileUtils.deleteQuietly(video(id));
		FileUtils.deleteQuietly(info(id));
	}

	/**
	 * The height of the MP4's video track: the last "tkhd" box with a height.
	 */
	private static int height(byte[] bytes) {
		int height = 0;
		for (int i = 4; i + 4 < bytes.length; i++) {
			if (bytes[i] == 't' && bytes[i + 1] == 'k' && bytes[i + 2] == 'h' && bytes[i + 3] == 'd') {
				// the 16.16 height follows the version, times, ids, layers, volume, matrix and width
				int at = i + 4 + (bytes[i + 4] == 1 ? 92 : 80);
				int trackHeight = at + 2 <= bytes.length ? (bytes[at] & 0xff) << 8 | bytes[at + 1] & 0xff : 0;
				if (trackHeight != 0)
					height = trackHeight;
			}
		}
		return height;
	}

	private File video(String id) {
		return new File(dir, id + ".mp4");
	}

	private File info(String id) {
		return new File(dir, id + ".json");
	}

	private JSONObject read(String id) throws Exception {
		return new JSONObject(FileUtils.readFileToString(info(id), StandardCharsets.UTF_8));
	}

	private void write(String id, JSONObject info) throws Exception {
		FileUtils.writeStringToFile(info(id), info.toString(), StandardCharsets.UTF_8);
	}
}
