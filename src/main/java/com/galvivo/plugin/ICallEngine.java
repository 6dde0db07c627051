/*
 * Route.reply turns each listener result into the JSON string that is passed to callEngine here.
 */
package com.galvivo.plugin;

/**
 * The way back to the engine: each engine's HivePlugin subclass hands a response (a JSON string)
 * to the engine object named by targetObject.
 */
public interface ICallEngine {
    void callEngine(String targetObject, String response);
}
