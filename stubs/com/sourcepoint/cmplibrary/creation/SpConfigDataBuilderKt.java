// Stand-in for the Sourcepoint consent library (com.sourcepoint.cmplibrary; remote consent service,
// not served by Maven Central). Runs the app's config block on a builder and returns the result.
package com.sourcepoint.cmplibrary.creation;

import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SpConfigDataBuilderKt {

    private SpConfigDataBuilderKt() {
    }

    public static SpConfig config(Function1<? super SpConfigDataBuilder, Unit> dsl) {
        SpConfigDataBuilder builder = new SpConfigDataBuilder();
        dsl.invoke(builder);
        return builder.build();
    }
}
