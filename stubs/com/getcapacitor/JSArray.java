// Stand-in for Capacitor's Android runtime (no registry serves one that runs here): a JSON array for answers.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
