/**
 * Error Prone flags ignored return values from methods in this package.
 */
@CheckReturnValue
package me.quanodex.nexaCMD.lib.gson.reflect;

import com.google.errorprone.annotations.CheckReturnValue;
