/*
 * Holds a fixed, in-memory list of wallpapers and resolves a string key back to one of them. Each
 * entry pairs a short id and a display title with the address of its JPEG image. The list is built
 * once, when the singleton object is first accessed, and this code never modifies it afterwards,
 * so every caller sees the same item instances. getById is the only lookup and it scans that list
 * in order, so an entry's position decides which one wins if a key ever matches more than one
 * item. Nothing here fetches the images; the addresses are only stored and handed out.
 */
package com.example.data.model

/**
 * A Kotlin object has exactly one instance, so items and getById need no construction and are
 * reached as WallpaperCatalogue.items and WallpaperCatalogue.getById(...). Because the list is
 * created during the object's initialisation, the first access of any member pays the cost of
 * building all entries. Later accesses reuse the same list.
 */
object WallpaperCatalogue {
    /**
     * The list holds 98 entries, with ids wp_01 to wp_98 in ascending order. The number is always
     * two digits with a leading zero, and each title repeats that number, so items[0] is wp_01 and
     * items[97] is wp_98. Code that maps a position to an id depends on this order. getById
     * compares a key against both id and url, so a new entry needs an id that no other item uses
     * as an id or url. Its url must also be new. Otherwise an earlier entry would shadow it in
     * lookups.
     */
    val items: List<WallpaperItem> = listOf(
        WallpaperItem("wp_01", "Wallpaper 01", "https://media.example/wp-content/uploads/2026/10/79ee0e34f4a8def757457f30084998db.jpg"),
        WallpaperItem("wp_02", "Wallpaper 02", "https://media.example/wp-content/uploads/2026/10/c8a245536ea3d8039f3bd07ced9727a9.jpg"),
        WallpaperItem("wp_03", "Wallpaper 03", "https://media.example/wp-content/uploads/2026/10/12f7eca432b7ae8d5eaecdc5ba841ad1.jpg"),
        WallpaperItem("wp_04", "Wallpaper 04", "https://media.example/wp-content/uploads/2026/10/1353143aecbf5d5113937f8086e5562e.jpg"),
        WallpaperItem("wp_05", "Wallpaper 05", "https://media.example/wp-content/uploads/2026/10/1c74df9b68a6193b1c93fd727576703f.jpg"),
        WallpaperItem("wp_06", "Wallpaper 06", "https://media.example/wp-content/uploads/2026/10/2dfa33659247ebef18194784fa73612e.jpg"),
        WallpaperItem("wp_07", "Wallpaper 07", "https://media.example/wp-content/uploads/2026/10/adfdb91df6f7e59f1777701fa01f0a10.jpg"),
        WallpaperItem("wp_08", "Wallpaper 08", "https://media.example/wp-content/uploads/2026/10/e0fec15eb817ec4666440032fa26609e.jpg"),
        WallpaperItem("wp_09", "Wallpaper 09", "https://media.example/wp-content/uploads/2026/10/69edee0594df269a951caa52c785990d.jpg"),
        WallpaperItem("wp_10", "Wallpaper 10", "https://media.example/wp-content/uploads/2026/10/2418c29e5792a6587891a81f33823e58.jpg"),
        WallpaperItem("wp_11", "Wallpaper 11", "https://media.example/wp-content/uploads/2026/10/61a4e13e7f627c46e0e76d46ea0eb5f4.jpg"),
        WallpaperItem("wp_12", "Wallpaper 12", "https://media.example/wp-content/uploads/2026/10/682d9f93f70a3b9993691eb5bf314efa.jpg"),
        WallpaperItem("wp_13", "Wallpaper 13", "https://media.example/wp-content/uploads/2026/10/dac0f33576fdd1a3385c5d5f19cc8cce.jpg"),
        WallpaperItem("wp_14", "Wallpaper 14", "https://media.example/wp-content/uploads/2026/10/ac6062c78d01b3f41d246b52c9e186e6.jpg"),
        WallpaperItem("wp_15", "Wallpaper 15", "https://media.example/wp-content/uploads/2026/10/99f133411c1194f70a9e6444a5cb9415.jpg"),
        WallpaperItem("wp_16", "Wallpaper 16", "https://media.example/wp-content/uploads/2026/10/59dffa9a10eca1d8419c712cef7f295e.jpg"),
        WallpaperItem("wp_17", "Wallpaper 17", "https://media.example/wp-content/uploads/2026/10/b6e7babf5ac9a5402111c0a6a204e331.jpg"),
        WallpaperItem("wp_18", "Wallpaper 18", "https://media.example/wp-content/uploads/2026/10/afed466af8cf075298358b372145866c.jpg"),
        WallpaperItem("wp_19", "Wallpaper 19", "https://media.example/wp-content/uploads/2026/10/d87dae32432d83c96ee4a0e1487d59ba.jpg"),
        WallpaperItem("wp_20", "Wallpaper 20", "https://media.example/wp-content/uploads/2026/10/e539973c8201d147df81a0d36951cbe5.jpg"),
        WallpaperItem("wp_21", "Wallpaper 21", "https://media.example/wp-content/uploads/2026/10/abdf7826b670d11cea81c0c70e4bf2eb.jpg"),
        WallpaperItem("wp_22", "Wallpaper 22", "https://media.example/wp-content/uploads/2026/10/c730dadd83794e2ded4519c15f137632.jpg"),
        WallpaperItem("wp_23", "Wallpaper 23", "https://media.example/wp-content/uploads/2026/10/4f10e2db6e5c6ad9053367699977a73e.jpg"),
        WallpaperItem("wp_24", "Wallpaper 24", "https://media.example/wp-content/uploads/2026/10/cf27924f9b14611ad9d9853c90a2ffd7.jpg"),
        WallpaperItem("wp_25", "Wallpaper 25", "https://media.example/wp-content/uploads/2026/10/8682ac3264f7b7210e92b4963ec73a82.jpg"),
        WallpaperItem("wp_26", "Wallpaper 26", "https://media.example/wp-content/uploads/2026/10/57a430301762bcb76215bbb2cbce3f37.jpg"),
        WallpaperItem("wp_27", "Wallpaper 27", "https://media.example/wp-content/uploads/2026/10/eaa6d0cfd203220c39fff1215c6a335e.jpg"),
        WallpaperItem("wp_28", "Wallpaper 28", "https://media.example/wp-content/uploads/2026/10/d04c1bbc903d7b28cb9c2349b02d52d2.jpg"),
        WallpaperItem("wp_29", "Wallpaper 29", "https://media.example/wp-content/uploads/2026/10/308a7d319e8fe6ff2efd3818cd8958af.jpg"),
        WallpaperItem("wp_30", "Wallpaper 30", "https://media.example/wp-content/uploads/2026/10/dcd41ce98c7d119c9b40c0447405fdb5.jpg"),
        WallpaperItem("wp_31", "Wallpaper 31", "https://media.example/wp-content/uploads/2026/10/10c88aede050d5ef57e57ba5e4127c2d.jpg"),
        WallpaperItem("wp_32", "Wallpaper 32", "https://media.example/wp-content/uploads/2026/10/099a86fb3a709d2dccef1ec3eb3851ca.jpg"),
        WallpaperItem("wp_33", "Wallpaper 33", "https://media.example/wp-content/uploads/2026/10/f93dd595ac473aac36f021a2d69bdf21.jpg"),
        WallpaperItem("wp_34", "Wallpaper 34", "https://media.example/wp-content/uploads/2026/10/ee585813b83d304b6a0417ee430a24e9.jpg"),
        WallpaperItem("wp_35", "Wallpaper 35", "https://media.example/wp-content/uploads/2026/10/9111c5da761af8dbc6a4ab3744aa96cc.jpg"),
        WallpaperItem("wp_36", "Wallpaper 36", "https://media.example/wp-content/uploads/2026/10/fc0351c8f0eb01a062b9f70ee9055723.jpg"),
        WallpaperItem("wp_37", "Wallpaper 37", "https://media.example/wp-content/uploads/2026/10/1e40a706cadc0a77b071180f8cf6ce6f.jpg"),
        WallpaperItem("wp_38", "Wallpaper 38", "https://media.example/wp-content/uploads/2026/10/dc590aa3fd7a995482bd1390d8058578.jpg"),
        WallpaperItem("wp_39", "Wallpaper 39", "https://media.example/wp-content/uploads/2026/10/94516790346e8e5dd1709bed3e3bcc12.jpg"),
        WallpaperItem("wp_40", "Wallpaper 40", "https://media.example/wp-content/uploads/2026/10/536d1af9a80ad809ea2abb1ab5491955.jpg"),
        WallpaperItem("wp_41", "Wallpaper 41", "https://media.example/wp-content/uploads/2026/10/601bb35901e0221c9fa1de35eed161b6.jpg"),
        WallpaperItem("wp_42", "Wallpaper 42", "https://media.example/wp-content/uploads/2026/10/dd4d897d4e47197103e6fd7ffb9e7a23.jpg"),
        WallpaperItem("wp_43", "Wallpaper 43", "https://media.example/wp-content/uploads/2026/10/3d750dd2db733f8b347a1fff9615a928.jpg"),
        WallpaperItem("wp_44", "Wallpaper 44", "https://media.example/wp-content/uploads/2026/10/8738bcfc8f926df63c9ff3fca1c933d8.jpg"),
        WallpaperItem("wp_45", "Wallpaper 45", "https://media.example/wp-content/uploads/2026/10/b1821e35f1ea24fd54932b3cb1ac283e.jpg"),
        WallpaperItem("wp_46", "Wallpaper 46", "https://media.example/wp-content/uploads/2026/10/699ba4f04ab21e228e2471a54c83d5c4.jpg"),
        WallpaperItem("wp_47", "Wallpaper 47", "https://media.example/wp-content/uploads/2026/10/b551d4405bc31b48d23669c7d041acd3.jpg"),
        WallpaperItem("wp_48", "Wallpaper 48", "https://media.example/wp-content/uploads/2026/10/73c793a0ea135d02a2cc5b0ad4545179.jpg"),
        WallpaperItem("wp_49", "Wallpaper 49", "https://media.example/wp-content/uploads/2026/10/a81c786cd7d83ff7cd778baaf5f61eba.jpg"),
        WallpaperItem("wp_50", "Wallpaper 50", "https://media.example/wp-content/uploads/2026/10/b1e0171a343c016916de03ee0322d5f1.jpg"),
        WallpaperItem("wp_51", "Wallpaper 51", "https://media.example/wp-content/uploads/2026/10/1479fe7f15560b9caded85ffa79bbbdd.jpg"),
        WallpaperItem("wp_52", "Wallpaper 52", "https://media.example/wp-content/uploads/2026/10/65096ef0ce5f391964bdaf71c88aa077.jpg"),
        WallpaperItem("wp_53", "Wallpaper 53", "https://media.example/wp-content/uploads/2026/10/971d2ec35e72a972a348d30d2239c303.jpg"),
        WallpaperItem("wp_54", "Wallpaper 54", "https://media.example/wp-content/uploads/2026/10/9e12a842c3f83ac6d0b68b66cc244c69.jpg"),
        WallpaperItem("wp_55", "Wallpaper 55", "https://media.example/wp-content/uploads/2026/10/e34ccab82c0e583fbc9a725d49511a08.jpg"),
        WallpaperItem("wp_56", "Wallpaper 56", "https://media.example/wp-content/uploads/2026/10/cd9f22a57788750e3391cd1ae18f201b.jpg"),
        WallpaperItem("wp_57", "Wallpaper 57", "https://media.example/wp-content/uploads/2026/10/710b3fbb1f58930e4ab0b2b07f5acf8c.jpg"),
        WallpaperItem("wp_58", "Wallpaper 58", "https://media.example/wp-content/uploads/2026/10/1f8665b45881cb7918b07363352028ce.jpg"),
        WallpaperItem("wp_59", "Wallpaper 59", "https://media.example/wp-content/uploads/2026/10/a60e9a525456d2b0d335849f7b73308f.jpg"),
        WallpaperItem("wp_60", "Wallpaper 60", "https://media.example/wp-content/uploads/2026/10/4b7a4864f88919db0ea028af5b573f71.jpg"),
        WallpaperItem("wp_61", "Wallpaper 61", "https://media.example/wp-content/uploads/2026/10/6b689cc056d346d763a4588606d87505.jpg"),
        WallpaperItem("wp_62", "Wallpaper 62", "https://media.example/wp-content/uploads/2026/10/2645b8ea71d13b86922e789c640c42e9.jpg"),
        WallpaperItem("wp_63", "Wallpaper 63", "https://media.example/wp-content/uploads/2026/10/da21b55962a4d1b591df198d948ef194.jpg"),
        WallpaperItem("wp_64", "Wallpaper 64", "https://media.example/wp-content/uploads/2026/10/609e825551fee6a5c8036007550f3dde.jpg"),
        WallpaperItem("wp_65", "Wallpaper 65", "https://media.example/wp-content/uploads/2026/10/0eca06c706489a217cf624f31bcbf538.jpg"),
        WallpaperItem("wp_66", "Wallpaper 66", "https://media.example/wp-content/uploads/2026/10/e745e6264a7653c817adc2351020c29a.jpg"),
        WallpaperItem("wp_67", "Wallpaper 67", "https://media.example/wp-content/uploads/2026/10/d816688a40c6d2dee550eed3fbcfcd4e.jpg"),
        WallpaperItem("wp_68", "Wallpaper 68", "https://media.example/wp-content/uploads/2026/10/fc728c70546f70bb9fddce06804df774.jpg"),
        WallpaperItem("wp_69", "Wallpaper 69", "https://media.example/wp-content/uploads/2026/10/7822d0e808ada0cfcd895ba986714db6.jpg"),
        WallpaperItem("wp_70", "Wallpaper 70", "https://media.example/wp-content/uploads/2026/10/18fb64537f77ad13968abd0728daaa56.jpg"),
        WallpaperItem("wp_71", "Wallpaper 71", "https://media.example/wp-content/uploads/2026/10/f47a35e5a6c998a0705f1dbb5b77095d.jpg"),
        WallpaperItem("wp_72", "Wallpaper 72", "https://media.example/wp-content/uploads/2026/10/13905ba83a78d45fb671da1473bd08f7.jpg"),
        WallpaperItem("wp_73", "Wallpaper 73", "https://media.example/wp-content/uploads/2026/10/9945f7b3c1ac1bf2c00eff796f8c6cb4.jpg"),
        WallpaperItem("wp_74", "Wallpaper 74", "https://media.example/wp-content/uploads/2026/10/eddf848386f9879f292b176b3153d6bc.jpg"),
        WallpaperItem("wp_75", "Wallpaper 75", "https://media.example/wp-content/uploads/2026/10/fce4fe7e27b54c09b632438b1c2e6bf5.jpg"),
        WallpaperItem("wp_76", "Wallpaper 76", "https://media.example/wp-content/uploads/2026/10/16ad7ce715487f85ea94240ff23ac2ed.jpg"),
        WallpaperItem("wp_77", "Wallpaper 77", "https://media.example/wp-content/uploads/2026/10/cfb32e39f27110d411ce533bccd84dce.jpg"),
        WallpaperItem("wp_78", "Wallpaper 78", "https://media.example/wp-content/uploads/2026/10/500ac09776ffdb5d8606042b4f9a3b14.jpg"),
        WallpaperItem("wp_79", "Wallpaper 79", "https://media.example/wp-content/uploads/2026/10/28445c4c2f3c1d63d117fc354b1b1995.jpg"),
        WallpaperItem("wp_80", "Wallpaper 80", "https://media.example/wp-content/uploads/2026/10/8d4990bfbdb624f8b4f8f937f897b65c.jpg"),
        WallpaperItem("wp_81", "Wallpaper 81", "https://media.example/wp-content/uploads/2026/10/c962eb5ee6b116333e8594b70122322d.jpg"),
        WallpaperItem("wp_82", "Wallpaper 82", "https://media.example/wp-content/uploads/2026/10/55c4d639e5aacc6c32f725caf13d96a3.jpg"),
        WallpaperItem("wp_83", "Wallpaper 83", "https://media.example/wp-content/uploads/2026/10/59e19789a7bc533dc7d8ad25c4b80939.jpg"),
        WallpaperItem("wp_84", "Wallpaper 84", "https://media.example/wp-content/uploads/2026/10/2fa16d096ac5adb10ec67729a1abb585.jpg"),
        WallpaperItem("wp_85", "Wallpaper 85", "https://media.example/wp-content/uploads/2026/10/ddd0f52b46eb3be7cf5e4e7dc1b089b3.jpg"),
        WallpaperItem("wp_86", "Wallpaper 86", "https://media.example/wp-content/uploads/2026/10/4ee3a837a2d2a131b2eda8029f60aa9d.jpg"),
        WallpaperItem("wp_87", "Wallpaper 87", "https://media.example/wp-content/uploads/2026/10/4178d18bf0803fc34293107c63331c36.jpg"),
        WallpaperItem("wp_88", "Wallpaper 88", "https://media.example/wp-content/uploads/2026/10/7a1c323bab93d930222da327c73a0891.jpg"),
        WallpaperItem("wp_89", "Wallpaper 89", "https://media.example/wp-content/uploads/2026/10/bb09b3f6bb70a350bb16cf919452931c.jpg"),
        WallpaperItem("wp_90", "Wallpaper 90", "https://media.example/wp-content/uploads/2026/10/10b2749c60b1887ea8d7f7b1b0142e04.jpg"),
        WallpaperItem("wp_91", "Wallpaper 91", "https://media.example/wp-content/uploads/2026/10/bde47fa7c55d55df721e77df38cbb6ca.jpg"),
        WallpaperItem("wp_92", "Wallpaper 92", "https://media.example/wp-content/uploads/2026/10/8b4af7853a2c028f2cc20da1afe71f9e.jpg"),
        WallpaperItem("wp_93", "Wallpaper 93", "https://media.example/wp-content/uploads/2026/10/69a65828f0161bf6351f44295385874e.jpg"),
        WallpaperItem("wp_94", "Wallpaper 94", "https://media.example/wp-content/uploads/2026/10/10b7c8c20f848e614e4cbc343f186b86.jpg"),
        WallpaperItem("wp_95", "Wallpaper 95", "https://media.example/wp-content/uploads/2026/10/ae0de4beafdab96a931ba359b9e4c1f6.jpg"),
        WallpaperItem("wp_96", "Wallpaper 96", "https://media.example/wp-content/uploads/2026/10/9d394841f928869ab72aebca6f3b8611.jpg"),
        WallpaperItem("wp_97", "Wallpaper 97", "https://media.example/wp-content/uploads/2026/10/17d64c025212de176be913c56a2114fa-1.jpg"),
        WallpaperItem("wp_98", "Wallpaper 98", "https://media.example/wp-content/uploads/2026/10/b7ebcf14311b689acf77afd492c996a9.jpg")
    )

    // Matches either the item's id or its image URL
    fun getById(id: String?): WallpaperItem? {
        // A null key, an empty string and a whitespace-only key such as "   " all return null at
        // once, without scanning the list. A key with surrounding spaces, such as " wp_01", is not
        // blank, so it passes this guard. It is not trimmed either, so it then fails to match
        // anything below and also ends as null.
        if (id.isNullOrBlank()) return null
        // find walks the list from the start and returns the first item whose id or url is exactly
        // equal to the key. The comparison is case-sensitive and uses no padding or normalisation.
        // For example, "wp_05" returns the fifth entry, while "WP_05" and "wp_5" return null after
        // all 98 items are checked. Passing an entry's full image address returns that same entry.
        // The cost grows linearly with the list, at most two string comparisons per item, and a
        // miss always inspects every entry.
        return items.find { it.id == id || it.url == id }
    }
}
