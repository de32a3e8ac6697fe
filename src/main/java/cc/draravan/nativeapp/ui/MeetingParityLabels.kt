package cc.draravan.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The casts to Function2 and Function3 are unchecked, so this suppression keeps them from raising
 * warnings.
 */
@Suppress("UNCHECKED_CAST")
object MeetingParityLabels {
    /**
     * Each lambda here captures nothing, so one instance is built when this object first loads and
     * every composition reuses it. The integer is the lambda's group key and must stay unique
     * within this object. Passing false turns off tracking of captured values, which holds only
     * while the body reads no changing state.
     */
    private val `lambda$-347565317` = composableLambdaInstance(-347565317, false) @Composable {
        Text(text = "会议链接或会议号")
    } as Function2<Composer, Int, Unit>

    private val `lambda$-669582364` = composableLambdaInstance(-669582364, false) @Composable {
        Text(text = "参会名称")
    } as Function2<Composer, Int, Unit>

    private val `lambda$282249475` = composableLambdaInstance(282249475, false) @Composable {
        Text(text = "会议密码（如需）")
    } as Function2<Composer, Int, Unit>

    /**
     * Lambdas that take a RowScope fit row-shaped content slots and ignore the scope. The others
     * take only the Composer and change flags.
     */
    private val `lambda$-83941393` = composableLambdaInstance(-83941393, false) @Composable { _: RowScope ->
        Text(text = "离开")
    } as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$301921009` = composableLambdaInstance(301921009, false) @Composable { _: RowScope ->
        Text(text = "继续参会")
    } as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$739941110` = composableLambdaInstance(739941110, false) @Composable {
        Text(text = "离开会议？")
    } as Function2<Composer, Int, Unit>

    private val `lambda$932872311` = composableLambdaInstance(932872311, false) @Composable {
        Text(text = "只退出当前设备，不会结束其他成员的会议。")
    } as Function2<Composer, Int, Unit>

    private val `lambda$1748205569` = composableLambdaInstance(1748205569, false) @Composable { _: RowScope ->
        Text(text = "同步会议互动")
    } as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$-158670010` = composableLambdaInstance(-158670010, false) @Composable { _: RowScope ->
        Text(text = "同步最新结果")
    } as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$-1192505794` = composableLambdaInstance(-1192505794, false) @Composable { _: RowScope ->
        Text(text = "返回会议")
    } as Function3<RowScope, Composer, Int, Unit>

    private val `lambda$-351437787` = composableLambdaInstance(-351437787, false) @Composable {
        Text(text = "我的笔记")
    } as Function2<Composer, Int, Unit>

    private val `lambda$-867739824` = composableLambdaInstance(-867739824, false) @Composable { _: RowScope ->
        Text(text = "继续获取这次结果")
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * A getter's name carries its key, with a leading minus written as an underscore: -347565317
     * becomes _347565317. Callers reach each lambda through these public names, so renaming a
     * getter breaks them.
     */
    fun `getLambda$_347565317$app_phonePreview`(): Function2<Composer, Int, Unit> {
        return `lambda$-347565317`
    }

    fun `getLambda$_669582364$app_phonePreview`(): Function2<Composer, Int, Unit> {
        return `lambda$-669582364`
    }

    fun `getLambda$282249475$app_phonePreview`(): Function2<Composer, Int, Unit> {
        return `lambda$282249475`
    }

    fun `getLambda$_83941393$app_phonePreview`(): Function3<RowScope, Composer, Int, Unit> {
        return `lambda$-83941393`
    }

    fun `getLambda$301921009$app_phonePreview`(): Function3<RowScope, Composer, Int, Unit> {
        return `lambda$301921009`
    }

    fun `getLambda$739941110$app_phonePreview`(): Function2<Composer, Int, Unit> {
        return `lambda$739941110`
    }

    fun `getLambda$932872311$app_phonePreview`(): Function2<Composer, Int, Unit> {
        return `lambda$932872311`
    }

    fun `getLambda$1748205569$app_phonePreview`(): Function3<RowScope, Composer, Int, Unit> {
        return `lambda$1748205569`
    }

    fun `getLambda$_158670010$app_phonePreview`(): Function3<RowScope, Composer, Int, Unit> {
        return `lambda$-158670010`
    }

    fun `getLambda$_1192505794$app_phonePreview`(): Function3<RowScope, Composer, Int, Unit> {
        return `lambda$-1192505794`
    }

    fun `getLambda$_351437787$app_phonePreview`(): Function2<Composer, Int, Unit> {
        return `lambda$-351437787`
    }

    fun `getLambda$_867739824$app_phonePreview`(): Function3<RowScope, Composer, Int, Unit> {
        return `lambda$-867739824`
    }
}
