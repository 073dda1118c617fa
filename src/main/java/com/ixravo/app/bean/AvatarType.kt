/*
 * Lists the avatar styles, each with a code string; the label is only a constructor parameter and
 * is not kept as a property.
 */
package com.ixravo.app.bean

enum class AvatarType(val code: String, label: String) {
    pixar("pixar", "皮克斯"),
    _3d_cartoon("3d_cartoon", "3D卡通风"),
    angel("angel", "天使"),
    western("western", "欧美风"),
    demon("demon", "恶魔"),
    ukiyoe_cartoon("ukiyoe_cartoon", "浮世绘"),
    bopu_cartoon("bopu_cartoon", "波普风"),
    amcartoon("amcartoon", "美漫风"),
    pixar_plus("pixar_plus", "皮克斯升级版"),
    angel_plus("angel_plus", "天使风升级版"),
    avatar("avatar", "阿凡达"),
    famous("famous", "世界名画");
}
