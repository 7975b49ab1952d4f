package com.quarono.lib.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueueFileTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] entry(int length, int fill) {
        byte[] data = new byte[length];
        Arrays.fill(data, (byte) fill);
        return data;
    }

    @Test public void orderAndContentSurviveWrapGrowthAndReopen() throws Exception {
        File file = folder.newFile();
        QueueFile queue = new QueueFile(file);
        queue.add(entry(1000, 1));
        queue.add(entry(1000, 2));
        // Ends 2 bytes before the end of the 4096-byte file.
        byte[] c = entry(2066, 3);
        // c starts after a (16 to 1020) and b (1020 to 2024): 2024 + 4 + 2066 = 4094.
        queue.add(c);
        queue.remove(2);
        // d's length straddles the file's end, e lies wholly behind the header, and f makes the
        // file grow while the queue is wrapped.
        byte[] d = entry(400, 4), e = entry(400, 5), f = entry(1500, 6);
        queue.add(d);
        queue.add(e);
        queue.add(f);
        queue.close();

        // Reopening checks the header that was written to disk.
        QueueFile reopened = new QueueFile(file);
        List<byte[]> read = new ArrayList<>();
        reopened.forEach((in, length) -> read.add(in.readAllBytes()));
        // e ends at 822. f needs 1504 bytes but only 1202 are free, so the file doubles once to
        // 8192.
        assertEquals(8192, file.length());
        assertEquals(4, read.size());
        assertArrayEquals(c, read.get(0));
        assertArrayEquals(d, read.get(1));
        assertArrayEquals(e, read.get(2));
        assertArrayEquals(f, read.get(3));
    }
}
