package com.renlavex.ucs;

/**
 * Video encoder slot; CameraView only holds a field of it.
 */
public class AvcEncoder {
}
