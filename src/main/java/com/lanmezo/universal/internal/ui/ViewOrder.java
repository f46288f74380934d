/*
 * Keeps the stacking order of three call views that share one FrameLayout, where later children
 * draw on top. reorderIfNeeded reads the current order from the children's indexes and compares it
 * with the order that Util.videoProducerToFullscreen calls for. When they differ, it moves the
 * thumbnail container and the consumer view to the producer's index.
 */
package com.lanmezo.universal.internal.ui;

import android.widget.FrameLayout;

import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.internal.view.MyVideoConsumerThumbnailContainer;
import com.lanmezo.universal.internal.view.MyVideoConsumerView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;
import com.lanmezo.universal.model.Configuration;

import net.midanex.sdk.Call;

/**
 * Utility class that reorders the Call Views on the space they share.
 */
public enum ViewOrder {
    /**
     * Constant names list the views from the lowest child index (drawn first, at the back) to the
     * highest.
     */
    CONSUMER_THUMBNAILS_PRODUCER,
    PRODUCER_THUMBNAILS_CONSUMER,
    ;

    /**
     * Example: children [consumer, thumbs, producer] when producer-to-fullscreen is expected. Then
     * index = 2, and re-adding gives [consumer, producer, thumbs], then [producer, thumbs,
     * consumer]. From [producer, thumbs, consumer] with index = 0, the result is [consumer,
     * thumbs, producer].
     */
    public static void reorderIfNeeded(Call call, Configuration configuration, FrameLayout parent, MyVideoConsumerView consumerView, MyVideoConsumerThumbnailContainer consumerViewContainer, MyVideoProducerWrapper producerView) {
        ViewOrder actual = get(parent, consumerView, consumerViewContainer, producerView);
        ViewOrder expected = expected(call, configuration);
        if (actual != expected) {
            int index = parent.indexOfChild(producerView);
            parent.removeView(consumerViewContainer);
            parent.addView(consumerViewContainer, index);

            parent.removeView(consumerView);
            parent.addView(consumerView, index);
        }
    }

    private static ViewOrder get(FrameLayout parent, MyVideoConsumerView consumerView, MyVideoConsumerThumbnailContainer consumerViewContainer, MyVideoProducerWrapper producerView) {
        int indexConsumer = parent.indexOfChild(consumerView);
        int indexThumbnails = parent.indexOfChild(consumerViewContainer);
        int indexProducer = parent.indexOfChild(producerView);
        // Only the strict order consumer < thumbnails < producer counts as
        // CONSUMER_THUMBNAILS_PRODUCER; every other order, including a view that is absent (index
        // -1), counts as the other one.
        if (indexConsumer < indexThumbnails && indexThumbnails < indexProducer) {
            return CONSUMER_THUMBNAILS_PRODUCER;
        }
        return PRODUCER_THUMBNAILS_CONSUMER;
    }

    private static ViewOrder expected(Call call, Configuration configuration) {
        // When the producer is to go fullscreen, it is placed at the back and the consumer on top.
        if (Util.videoProducerToFullscreen(call, configuration)) {
            return PRODUCER_THUMBNAILS_CONSUMER;
        }
        return CONSUMER_THUMBNAILS_PRODUCER;
    }
}
