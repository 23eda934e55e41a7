// Stand-in for the lab service client library (com.ralrito.client), which can't be had here.
// A device record as <api>/devices/<Id>.json holds it (see LabStore).
package com.ralrito.client;

public class DeviceInfo extends Device {
}
