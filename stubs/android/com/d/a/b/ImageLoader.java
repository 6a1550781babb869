// Stands in for com.nostra13.universalimageloader.core.ImageLoader under this package name;
// getInstance() is the real singleton, the same one d_2 hands on to.
package com.d.a.b;

public final class ImageLoader extends com.nostra13.universalimageloader.core.ImageLoader {
}
