/*
 * Drives the archive tab through the Compose test rule and checks what the list shows: the first
 * page with covers, loading one more page, refreshing back to the first page, and search and
 * filters narrowing the count. Each test opens the app inside a use block, so it is closed when
 * the block ends. Each test waits for the full count of 26 before acting, so later counts are
 * measured against a loaded list.
 */
package ru.syvirel.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ArchiveListTest {
    /**
     * The rule starts no activity of its own; it only finds nodes in whatever the launched app
     * shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Scrolls the one scrollable node until a node with this text is in view, and fails if there
     * is none, so it both asserts and brings the item on screen.
     */
    private fun shown(title: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(title))
    /**
     * Asserts that no node with exactly this text exists, whether on screen or not.
     */
    private fun hidden(title: String) = compose.onNodeWithText(title).assertDoesNotExist()

    @Test
    fun theListShowsTheFirstPageWithTitlesBesideCoversMorePagesAndRefreshes() {
        launchApp().use {
            compose.openTab("Архив")
            compose.waitForText("Найдено: 26")
            shown("Юбилейный вечер")
            // The cover image carries the episode title as its description, and images load later
            // than text, hence the long wait.
            compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Юбилейный вечер").fetchSemanticsNodes().isNotEmpty() }
            // The unmerged tree reaches the title's own text node; a positive width shows the
            // title still gets room beside its cover.
            assertTrue(compose.onNodeWithText("Юбилейный вечер", useUnmergedTree = true).fetchSemanticsNode().size.width > 0)
            // This title is on the second page, so it must be absent before more is loaded.
            hidden("Песни реки")
            compose.onNodeWithText("Показать ещё").performClick()
            compose.waitForText("Песни реки")
            shown("Белая гвардия песен")
            // After the second page the button is gone, so that page was the last.
            hidden("Показать ещё")
            compose.onNodeWithText("Обновить список").performClick()
            compose.waitForText("Показать ещё")
            // Refreshing starts again from the first page and drops the loaded second page.
            hidden("Песни реки")
        }
    }

    @Test
    fun searchAndFiltersNarrowTheList() {
        launchApp().use {
            compose.openTab("Архив")
            compose.waitForText("Найдено: 26")
            compose.onNode(hasSetTextAction()).performTextReplacement("песни")
            idle(300)
            // The search waits after typing: 300 ms in, the filtered count has not appeared yet.
            hidden("Найдено: 6")
            idle(400)
            compose.waitForText("Найдено: 6")
            hidden("Вечер у камина")
            compose.onNodeWithText("Все циклы").performClick()
            compose.onNodeWithText("Беседы").performClick()
            compose.waitForText("Найдено: 1")
            shown("Песни моря")
            compose.onNodeWithText("Все виды").performClick()
            compose.onNodeWithText("Концерт").performClick()
            // The kind filter combined with the series filter and the search leaves nothing, which
            // shows the empty text.
            compose.waitForText("Передачи не найдены. Сбросьте фильтры или попробуйте другое слово.")
            // The kind button now bears the chosen kind; its reset clears only the kind, so the
            // series filter still gives 1.
            compose.onNodeWithText("Концерт").performClick()
            compose.onNodeWithText("Сбросить").performClick()
            compose.waitForText("Найдено: 1")
            compose.onNodeWithText("Беседы").performClick()
            compose.onNodeWithText("Сбросить").performClick()
            compose.waitForText("Найдено: 6")
            compose.onNodeWithContentDescription("Очистить поиск").performClick()
            idle(700)
            // Clearing the field also goes through the search delay before the full count returns.
            compose.waitForText("Найдено: 26")
        }
    }
}
