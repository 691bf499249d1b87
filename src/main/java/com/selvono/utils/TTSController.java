package com.selvono.utils;

/** TTS控制类 */
public class TTSController {
}
