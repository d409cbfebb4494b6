// Stand-in for the VK SDK (not the real SDK): list of parsed API objects.
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VKList<T> extends ArrayList<T> {
}
