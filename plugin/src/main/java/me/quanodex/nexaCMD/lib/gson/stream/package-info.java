/**
 * Error Prone flags ignored return values from methods in this package.
 */
@CheckReturnValue
package me.quanodex.nexaCMD.lib.gson.stream;

import com.google.errorprone.annotations.CheckReturnValue;
