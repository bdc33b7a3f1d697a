package com.bravivo.Jafarcompletetafsiroffline;

/** How the audio screen plays its tracks. */
public enum PlayerType {
	STREAM
}
