/*
 * Empty marker type with no fields; only its type carries meaning.
 */
package com.bradania.tn.weather.Models;

public class WaqiDataEvent {
}
