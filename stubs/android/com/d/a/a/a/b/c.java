// Stands in for com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator under the
// obfuscated name the app calls.
package com.d.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class c extends Md5FileNameGenerator {
}
