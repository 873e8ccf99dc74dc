/*
 * Stand-in for the camera SDK's record-file type. The camera SDK and a camera are not here; the
 * app only keeps a list of this type, so the type alone is given.
 */
package com.macrovideo.sdk.custom;

public class RecordFileInfo {
}
