package com.solsavia.seller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

@CapacitorPlugin(name = "SpeechInput")
public class SpeechInputPlugin extends Plugin {
  /**
   * Set just before the recognizer launches and cleared in recognized or on a launch failure; a
   * listen call in between gets SPEECH_BUSY.
   */
  private boolean busy = false;

  @PluginMethod
  public void listen(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        // A null URL makes Uri.parse throw, and that lands in the catch below as
        // SPEECH_UNAVAILABLE.
        Uri currentUrl = Uri.parse(getBridge().getWebView().getUrl());
        if (
          !"https".equals(currentUrl.getScheme()) ||
          !"localhost".equals(currentUrl.getHost()) ||
          currentUrl.getUserInfo() != null ||
          (currentUrl.getPort() != -1 && currentUrl.getPort() != 443)
        ) { call.reject("LOCAL_APP_REQUIRED"); return; }
        if (busy) { call.reject("SPEECH_BUSY"); return; }
        String language = call.getString("language", "ht-HT");
        if (!language.equals("ht-HT") && !language.equals("en-US") && !language.equals("es-ES")) {
          call.reject("INVALID_LANGUAGE");
          return;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // busy is set before the launch so that a throw from startActivityForResult is reset by
        // the catch.
        busy = true;
        startActivityForResult(call, intent, "recognized");
      } catch (RuntimeException failure) {
        busy = false;
        call.reject("SPEECH_UNAVAILABLE");
      }
    });
  }

  @ActivityCallback
  private void recognized(PluginCall call, ActivityResult result) {
    busy = false;
    // busy is cleared before this check, so a lost call does not leave the plugin stuck busy.
    if (call == null) return;
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.reject("SPEECH_NO_RESULT");
      return;
    }
    ArrayList<String> matches = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    if (matches == null || matches.isEmpty() || matches.get(0) == null) {
      call.reject("SPEECH_NO_RESULT");
      return;
    }
    String spoken = matches.get(0);
    JSObject response = new JSObject();
    // Text longer than 1000 characters is cut to its first 1000.
    response.put("text", spoken.substring(0, Math.min(spoken.length(), 1000)));
    call.resolve(response);
  }
}
