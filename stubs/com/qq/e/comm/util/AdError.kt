// Stand-in for Tencent's ad SDK (an ad service, not rebuilt): not Tencent's code.
package com.qq.e.comm.util

class AdError(val errorCode: Int, val errorMsg: String)
