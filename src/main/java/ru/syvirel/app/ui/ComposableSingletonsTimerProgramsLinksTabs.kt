/*
 * Prebuilt composable lambdas for the fixed texts of the timer and links tabs: two timer buttons,
 * a fade-out note, three open-button labels and an about text. Each is typed as Function3 of its
 * scope, the Composer and the Int the runtime passes in, the shape composable lambdas take at
 * runtime. The scope argument is ignored, so each one only places a Text wherever a matching scope
 * is supplied, and the same object is reused on every recomposition.
 */
package ru.syvirel.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The casts below give each composable lambda the generic Function3 type (scope, Composer, Int).
 * The runtime cannot check these types, so the warning is suppressed for the whole object.
 */
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsTimerProgramsLinksTabs {
  // Label of the button that starts the sleep timer
  internal val startTimerButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -1553979013, false, @Composable { _: RowScope -> Text("Запустить таймер") })
          as Function3<RowScope, Composer, Int, Unit>

  // Label of the button that cancels the sleep timer
  internal val cancelButtonText: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          309739186, false, @Composable { _: RowScope -> Text("Отменить") })
          as Function3<RowScope, Composer, Int, Unit>

  // Explanation of the fade-out before the timer stops playback
  internal val fadeOutExplanationText: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(
          1255393424,
          false,
          @Composable { _: ColumnScope ->
            Text(
                "За 12 секунд до конца таймера громкость постепенно уходит в ноль, затем эфир ставится на паузу.")
          })
          as Function3<ColumnScope, Composer, Int, Unit>

  /**
   * Each "Открыть" label has its own instance and integer key. Keys must stay distinct within this
   * object even when the text is identical.
   */
  internal val openButtonText1: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -1879562073, false, @Composable { _: RowScope -> Text("Открыть") })
          as Function3<RowScope, Composer, Int, Unit>

  /**
   * The second of three identical labels; which link it serves depends only on where the tab
   * places it.
   */
  internal val openButtonText2: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          1810787728, false, @Composable { _: RowScope -> Text("Открыть") })
          as Function3<RowScope, Composer, Int, Unit>

  /**
   * Same text as the two above, so tests and accessibility tools can tell the three apart only by
   * their position on screen.
   */
  internal val openButtonText3: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -1722298257, false, @Composable { _: RowScope -> Text("Открыть") })
          as Function3<RowScope, Composer, Int, Unit>

  /**
   * This text lists the app's sections as a fixed literal, so it does not change when the tab
   * enums change.
   */
  internal val aboutAppText: Function3<ColumnScope, Composer, Int, Unit> =
      composableLambdaInstance(
          413531239,
          false,
          @Composable { _: ColumnScope ->
            Text(
                "В одном приложении собраны эфир, таймер сна, эквалайзер, ссылки и расписание программ.")
          })
          as Function3<ColumnScope, Composer, Int, Unit>
}
