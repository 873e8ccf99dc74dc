/*
 * Keeps one static, publicly assignable list of RecordFileInfo entries that every class in the
 * process shares.
 */
package com.valvitra.v380;

import android.app.Application;

import com.macrovideo.sdk.custom.RecordFileInfo;

import java.util.ArrayList;
import java.util.List;

public class TempDefines extends Application {
	public static List<RecordFileInfo> listMapPlayerBackFile = new ArrayList<RecordFileInfo>();
}
