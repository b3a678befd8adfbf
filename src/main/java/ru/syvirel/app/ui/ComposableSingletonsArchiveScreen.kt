/*
 * Holds the archive screen's fixed labels, search placeholder and progress indicators as prebuilt
 * composable lambdas, each paired with a numeric key. Because the same lambda object is handed
 * over every time, a recomposing parent passes an unchanged argument and does not allocate a new
 * lambda. Receiver types decide where each fits: RowScope ones suit button content, the
 * receiver-less one suits a plain composable slot, and the LazyItemScope ones only suit lazy-list
 * items.
 */
package ru.syvirel.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable lambda singletons used by the archive screen.
 */
internal object ComposableSingletonsArchiveScreen {
    /**
     * Each value is built once, when this object is first used, and then shared. Its block
     * captures nothing, so one instance can be reused on every recomposition.
     */
    internal val allButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1364429762,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Все")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * tracked is false for every entry here: the block is never replaced, so no composition has to
     * be told it changed.
     */
    internal val refreshDetailButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 847214280,
        tracked = false,
        block = @Composable fun RowScope.() {
            // The label reads "Refresh card"; like every other entry, its key is a constant
            // distinct from the rest of this object, so a new entry needs a new key rather than a
            // copy of a neighbour's.
            Text("Обновить карточку")
        },
    ) as @Composable RowScope.() -> Unit

    internal val openDownloadsButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -774855069,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Открыть загрузки")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * No receiver, unlike the button labels, so it fits a slot typed as a plain composable lambda,
     * such as a text field's placeholder.
     */
    internal val searchPlaceholderText: @Composable () -> Unit = composableLambdaInstance(
        key = 490403543,
        tracked = false,
        block = @Composable fun() {
            Text("Название, автор, ведущий…")
        },
    ) as @Composable () -> Unit

    /**
     * The label is a single multiplication sign, which keeps the button narrow; the button has no
     * other text, so screen readers announce only that sign.
     */
    internal val clearSearchButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1050096237,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("×")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * "Retry" label; it sits beside the other button texts and shares their RowScope receiver.
     */
    internal val retryButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -2010785647,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Повторить")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * "Show more" label, kept separate from the retry text even though both are plain button
     * labels.
     */
    internal val showMoreButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 59329768,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Показать ещё")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * The LazyItemScope receiver means this lambda can only run as the content of a lazy list
     * item.
     */
    internal val emptyListText: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -1731900136,
        tracked = false,
        block = @Composable fun LazyItemScope.() {
            Text("Передачи не найдены. Попробуйте другой запрос или сбросьте фильтры.")
        },
    ) as @Composable LazyItemScope.() -> Unit

    internal val loadingIndicator1: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 526932751,
        tracked = false,
        block = @Composable fun LazyItemScope.() {
            CircularProgressIndicator()
        },
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * The body is identical to the one above, but it is a separate instance with its own key. Each
     * call site keeps its own group.
     */
    internal val loadingIndicator2: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = -1726749297,
        tracked = false,
        block = @Composable fun LazyItemScope.() {
            CircularProgressIndicator()
        },
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * "Refresh archive" label, distinct from refreshDetailButtonText above, which refreshes one
     * card rather than the list.
     */
    internal val refreshArchiveButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 2118995968,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Обновить архив")
        },
    ) as @Composable RowScope.() -> Unit

    internal val closeButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1058135588,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Закрыть")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * "Next" label; its key differs from closeButtonText's although both are button texts.
     */
    internal val nextButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 585738050,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Далее")
        },
    ) as @Composable RowScope.() -> Unit

    /**
     * "Back to the programme list" label; backButtonText below is a separate, shorter "Back".
     */
    internal val backToListButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -134686080,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("К списку передач")
        },
    ) as @Composable RowScope.() -> Unit

    internal val backButtonText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 746991577,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text("Назад")
        },
    ) as @Composable RowScope.() -> Unit
}
