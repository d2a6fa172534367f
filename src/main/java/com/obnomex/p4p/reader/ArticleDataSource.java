package com.obnomex.p4p.reader;

/**
 * An article reader that holds the articles it is told about.
 */
public interface ArticleDataSource extends ArticleReader {
}
