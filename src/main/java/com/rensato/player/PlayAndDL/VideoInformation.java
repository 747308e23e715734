package com.rensato.player.PlayAndDL;

/**
 * A video stream of a ProgramInfo. Nothing reads its members yet.
 */
public class VideoInformation {
}
