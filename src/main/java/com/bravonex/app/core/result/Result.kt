package com.bravonex.app.core.result

/**
 * 密封类，用于表示操作结果
 *
 * @param T 结果数据类型
 */
sealed class Result<out T> {

    /**
     * 成功结果
     *
     * @property result 结果值
     */
    class Success<T : Any>(
        val result: T,
        val code: Int = 1
    ) : Result<T>()

    /**
     * 失败结果
     *
     * @property exception 异常信息
     */
    class Failure(
        val exception: Throwable
    ) : Result<Nothing>()

}
