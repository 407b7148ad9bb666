/*
 * Tests the speech path between the engine and the recognizer. GameMisc.SpeechOperation takes
 * either a command constant or a PCM buffer, and replies come back as SendMessage2CPP calls logged
 * under sgzClient: 201 with the recognized text, 202 after cancel or an error. The first test
 * follows start, audio, stop and cancel, using the session line under the SpeechRecognizer tag.
 * The second calls the listener held by SteamSpeech directly, then checks result parsing and how
 * splitBuffer chunks a buffer.
 */
package com.lanrinex.sgzclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.lanrinex.sgzclient.Misc.GameMisc;
import com.lanrinex.sgzclient.Misc.SteamSpeech;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SpeechTest extends GameTest {

	/**
	 * Keeps, in logging order, the messages under tag that begin with prefix.
	 */
	private static List<String> log(String tag, String prefix) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(prefix)) {
				lines.add(item.msg);
			}
		}
		return lines;
	}

	@Test
	public void pcmFromTheEngineIsRecognizedAndCancelAnswersTheNextStart() {
		startGame();
		GameMisc.SpeechOperation(GameMisc.C2J_SPEECH_START);
		GameMisc.SpeechOperation(new byte[3000]);
		// Recognition finishes off the main thread, so the test waits for the first reply; with
		// silent audio it is a 201 with empty text.
		waitFor(() -> log("sgzClient", "SendMessage2CPP").size() == 1);
		GameMisc.SpeechOperation(GameMisc.C2J_SPEECH_STOP);
		assertEquals("[session ended after 3000 bytes of audio, no words recognized]",
				log("SpeechRecognizer", "session").toString());
		assertEquals("[SendMessage2CPP 201 ]", log("sgzClient", "SendMessage2CPP").toString());

		// After cancel, the next buffer is answered at once with a 202 and no new session is
		// logged. Only the buffer after that starts recognizing again, which is why the third
		// reply has to be awaited.
		GameMisc.SpeechOperation(GameMisc.C2J_SPEECH_CANCEL);
		GameMisc.SpeechOperation(new byte[100]);
		assertEquals("[SendMessage2CPP 201 , SendMessage2CPP 202 ]", log("sgzClient", "SendMessage2CPP").toString());
		assertEquals(1, log("SpeechRecognizer", "session").size());
		GameMisc.SpeechOperation(new byte[100]);
		waitFor(() -> log("sgzClient", "SendMessage2CPP").size() == 3);

		// 识别器正忙, 开始听写失败也要告诉引擎
		GameMisc.SpeechOperation(new byte[12800]);
		GameMisc.SpeechOperation(new byte[100]);
		waitFor(() -> log("sgzClient", "SendMessage2CPP").size() == 5);
		assertTrue(log("sgzClient", "SendMessage2CPP").subList(3, 5).contains("SendMessage2CPP 202 "));
	}

	@Test
	public void resultPartsAreJoinedUntilTheLastAndBuffersSplit() throws Exception {
		startGame();
		Field f = SteamSpeech.class.getDeclaredField("m_Listener");
		f.setAccessible(true);
		SteamSpeech speech = new SteamSpeech();
		// The listener is a private field, read by reflection so results can be fed in without a
		// live recognizer.
		RecognizerListener listener = (RecognizerListener) f.get(speech);
		listener.onBeginOfSpeech();
		// Only the first candidate of each cw list is kept, so 金天 is dropped. The partial 今天 is
		// held until the last part arrives and is joined into 今天天气好.
		listener.onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":\"今天\"},{\"w\":\"金天\"}]}]}"), false);
		listener.onResult(new RecognizerResult("{\"ws\":[{\"cw\":[{\"w\":\"天气\"}]},{\"cw\":[{\"w\":\"好\"}]}]}"), true);
		listener.onError(new SpeechError());
		assertEquals("[SendMessage2CPP 201 今天天气好, SendMessage2CPP 202 ]", log("sgzClient", "SendMessage2CPP").toString());
		// Unparseable JSON and an empty ws array both give an empty string rather than an
		// exception.
		assertEquals("", SteamSpeech.parseIatResult("not json"));
		assertEquals("", SteamSpeech.parseIatResult("{\"sn\":1,\"ls\":true,\"ws\":[]}"));

		byte[] pcm = new byte[3000];
		pcm[1280] = 7;
		// Splits the first 2000 bytes into 1280-byte chunks, giving 1280 + 720; pcm[1280] = 7
		// shows the second chunk starts at offset 1280.
		List<byte[]> parts = speech.splitBuffer(pcm, 2000, 1280);
		assertEquals(2, parts.size());
		assertEquals(1280, parts.get(0).length);
		assertEquals(720, parts.get(1).length);
		assertEquals(7, parts.get(1)[0]);
		// 2560 is exactly two full chunks, with no empty third one.
		assertEquals(2, speech.splitBuffer(pcm, 2560, 1280).size());
		// A zero length, a length past the array's 3000 bytes, a null buffer or a zero chunk size
		// each yield an empty list.
		assertTrue(speech.splitBuffer(pcm, 0, 1280).isEmpty());
		assertTrue(speech.splitBuffer(pcm, 3001, 1280).isEmpty());
		assertTrue(speech.splitBuffer(null, 10, 1280).isEmpty());
		assertTrue(speech.splitBuffer(pcm, 10, 0).isEmpty());
	}
}
