/*
 * Package-private single-method state whose expect step may throw IOException.
 */
package me.quanodex.nexaCMD.lib.yaml.emitter;

import java.io.IOException;

interface EmitterState {
    void expect() throws IOException;
}
