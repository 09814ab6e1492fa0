/*
 * Moves each "next-video" media file through Vimeo states kept in its workflow number. State 0
 * uploads the private file, applies metadata, a privacy domain and an embed preset, moves to 1 and
 * deletes the local file. States 1 and 2 poll the video info: an error reply moves the file to 3,
 * and an available video with a usable link stores height and URL and moves to 2. Other values are
 * skipped.
 */
package com.selleto.stripecubeui.webapp.utils;

import com.selleto.hub.App;
import com.selleto.stripecubeui.webapp.bo.CustomMediaFile;
import com.selleto.stripecubeui.webapp.bo.MediaFile;
import com.selleto.vimeo.Vimeo;
import com.selleto.vimeo.VimeoResponse;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VimeoSync {

	@SuppressWarnings("all")
	public static void nextVideo(App app) throws Exception {
		List<CustomMediaFile> nextVideos = app.getBOListByClass(CustomMediaFile.class, "next-video");
		if (nextVideos != null)
			for (MediaFile nextVideo : nextVideos) {
				// A client is built per file from the platform token, which needs the app to be
				// the webapp App subclass.
				Vimeo vimeo = new Vimeo(((com.selleto.stripecubeui.webapp.App) app).getPlatformInstance().getVimeoToken());
				nextVideo.read();
				switch (nextVideo.getWorkflow().intValue()) {
				case 0: // carica il file su Vimeo
					nextVideo.setVimeo(vimeo.addVideo(nextVideo.getPrivateFile(), true));
					vimeo.updateVideoMetadata(nextVideo.getVimeo(), nextVideo.getFileName(), "", "", "disable", "whitelist", false);
					vimeo.addVideoPrivacyDomain(nextVideo.getVimeo(), "customer.example");
					vimeo.addEmbedPreset(nextVideo.getVimeo(), "EMBED_PRESET_ID");
					nextVideo.setWorkflow(1);
					nextVideo.update();
					nextVideo.getPrivateFile().delete();
					break;
				case 1: // verifica encoding quality hd
				case 2: // controlla se esiste una versione hd
					VimeoResponse response = vimeo.getVideoInfo(nextVideo.getVimeo());
					// State 3 has no case, so a video whose info returns an error is never polled
					// again.
					if (response.getJson().has("error")) {
						nextVideo.setWorkflow(3);
						nextVideo.update();
						break;
					}
					if ("available".equals(response.getJson().getString("status"))) {
						String videoUrl = findVideoUrl(response);
						if (videoUrl != null) {
							nextVideo.setVideoHeight(response.getJson().getInt("height"));
							nextVideo.setVideoUrl(videoUrl);
							// State 2 stays in the polling case, so height and URL are refreshed
							// on each run.
							nextVideo.setWorkflow(2);
							nextVideo.update();
						}
					}
					break;
				}
			}
	}

	/**
	 * Returns the link of the first "hd" file that has one, or else the first link of any quality,
	 * or null when no file has a link, in which case the caller leaves the state unchanged.
	 */
	private static String findVideoUrl(VimeoResponse response) {
		String videoUrl = null;
		JSONArray files = response.getJson().getJSONArray("files");
		for (int i = 0; i < files.length(); i++) {
			JSONObject file = files.getJSONObject(i);
			if ("hd".equals(file.getString("quality")) && file.has("link")) {
				videoUrl = file.getString("link");
				break;
			}
		}
		if (videoUrl == null) {
			for (int i = 0; i < files.length(); i++) {
				JSONObject file = files.getJSONObject(i);
				if (file.has("link")) {
					videoUrl = file.getString("link");
					break;
				}
			}
		}
		return videoUrl;
	}
}
