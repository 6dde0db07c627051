package com.galvivo.iapv4

import com.galvivo.IAPV4

/**
 * A product as IapV4Impl.getProductInfo hands it to the game: the game's IAPV4Product.
 */
internal typealias ProductInfo = IAPV4.IAPV4Product
