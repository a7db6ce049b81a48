/*
 * Reads and writes single objects as JSON files with Gson, logging errors instead of throwing
 * them. Each call builds its own Gson and closes its stream in finally, whatever happened.
 */
package com.nordalio.ui;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.nordalio.api.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class UgiJson {


    private static final String TAG = "UgiJson";

    /**
     * Returns null when the file can't be opened, read or parsed; the error is only logged, never
     * thrown.
     */
    public static <T> T readFromFile(File file, Class<T> classOfT) {
        T output = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            Gson gson = new Gson();
            // Gson fills a new instance of classOfT from the stream; an empty file yields null
            // without an exception.
            output = gson.fromJson(br, classOfT);
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "readFromFile: " + file, e);
        } finally {
            Util.silentClose(br);
        }
        return output;
    }

    public static void writeToFile(File file, Object data) {
        BufferedWriter bw = null;
        try {
            // FileWriter replaces any existing contents; if writing fails partway the file may
            // hold partial JSON, and the caller is not told.
            bw = new BufferedWriter(new FileWriter(file));
            Gson gson = new Gson();
            gson.toJson(data, bw);
        } catch (IOException e) {
            Log.e(TAG, "writeToFile: " + file, e);
        } finally {
            Util.silentClose(bw);
        }
    }


}
