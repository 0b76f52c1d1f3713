-- The editions catalogue the backend stand-in serves as issues.sqlite3 (built by
-- stubs/backend/make_editions_data.py). publication_date: milliseconds since 1970, UTC; cover_url:
-- relative to the catalogue's URL. The appconfig's editions_orgs is ["selbenix"], so the "other"
-- org's edition is never listed.
CREATE TABLE editions (
    id TEXT PRIMARY KEY NOT NULL,
    org TEXT NOT NULL,
    product_tag TEXT NOT NULL,
    title TEXT NOT NULL,
    publication_date INTEGER NOT NULL,
    cover_url TEXT NOT NULL
);
CREATE INDEX editions_by_date ON editions (org, publication_date);

INSERT INTO editions VALUES
    ('11111111-1111-4111-8111-111111111111', 'selbenix', 'daily', 'Selbenix Daily',
     strftime('%s', '2026-12-14') * 1000, '../covers/daily-2026-12-14.png'),
    ('22222222-2222-4222-8222-222222222222', 'selbenix', 'daily', 'Selbenix Daily',
     strftime('%s', '2026-12-15') * 1000, '../covers/daily-2026-12-15.png'),
    ('33333333-3333-4333-8333-333333333333', 'selbenix', 'weekly', 'Selbenix Weekly',
     strftime('%s', '2026-12-12') * 1000, '../covers/weekly-2026-12-12.png'),
    ('44444444-4444-4444-8444-444444444444', 'other', 'daily', 'Other Daily',
     strftime('%s', '2026-12-16') * 1000, '../covers/other-2026-12-16.png');
